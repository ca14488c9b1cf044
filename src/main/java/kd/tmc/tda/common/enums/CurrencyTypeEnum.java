/*
 * Currency types with int codes 1, 2 and 4. `getName` loads the localized label by resource key
 * from tmc-tda-common, with the Chinese text as its default.
 */
package kd.tmc.tda.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 币种类型
 */
public enum CurrencyTypeEnum {

    BASE(1, "本位币", "CurrencyTypeEnum_0"),
    OTHER(2, "外币", "CurrencyTypeEnum_1"),
    ALL(4, "全部", "CurrencyTypeEnum_2");

    private final int value;

    private final String name;

    private final String resKey;

    CurrencyTypeEnum(int value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-tda-common");
    }
}
