/*
 * Both defaults return null, so an extension overrides only the count it wants changed.
 */
package kd.sdk.tmc.tda.extpoint.cash;

/**
 * 现金分布（按地区）显示前N个地区的扩展接口，返回空时取默认值
 */
public interface ICashDistributionByAreaTopNumInterface {

    default Integer getTopCountryNum() {
        return null;
    }

    default Integer getTopProvinceNum() {
        return null;
    }
}
