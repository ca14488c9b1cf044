package kd.tmc.tda.common.helper;

/**
 * 集团内部借款轧差
 */
public class MergeOffsetHandler {

    // 行方向轧差字段
    public static final String ROW_OFFSETFILENAME = "rowoffset";

    // 列方向轧差字段
    public static final String COL_OFFSETFILENAME = "coloffset";
}
