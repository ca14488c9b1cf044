package kd.sdk.tmc.tda.extpoint.finance;

import kd.bos.algo.DataSet;

/**
 * 财务公司、融资租赁数据重组扩展接口
 */
public interface IFinanceSourceReBuildInterface {

    /**
     * @param dataSets 依次为财务公司、融资租赁数据集
     * @return 同样顺序的数据集，返回空时使用原数据集
     */
    DataSet[] rebuildDataSet(DataSet[] dataSets);
}
