/*
 * Plain holder of one org's mobile cash distribution figures: org id, group-node flag and three
 * BigDecimal amounts, with getters and setters and no logic. The amounts start null until set,
 * orgid starts at 0 and groupNode at false. Nothing here derives totalcash from the other two
 * amounts; it holds whatever the caller sets.
 */
package kd.tmc.tda.common.model;

import java.math.BigDecimal;

/**
 * 移动端组织资金分布数据
 */
public class MobileCashOrgDistData {

    private long orgid;

    private boolean groupNode;

    private BigDecimal realValBalance;

    private BigDecimal realrestrictedamt;

    private BigDecimal totalcash;

    public long getOrgid() {
        return orgid;
    }

    public void setOrgid(long orgid) {
        this.orgid = orgid;
    }

    public boolean isGroupNode() {
        return groupNode;
    }

    public void setGroupNode(boolean groupNode) {
        this.groupNode = groupNode;
    }

    public BigDecimal getRealValBalance() {
        return realValBalance;
    }

    public void setRealValBalance(BigDecimal realValBalance) {
        this.realValBalance = realValBalance;
    }

    public BigDecimal getRealrestrictedamt() {
        return realrestrictedamt;
    }

    public void setRealrestrictedamt(BigDecimal realrestrictedamt) {
        this.realrestrictedamt = realrestrictedamt;
    }

    public BigDecimal getTotalcash() {
        return totalcash;
    }

    public void setTotalcash(BigDecimal totalcash) {
        this.totalcash = totalcash;
    }
}
