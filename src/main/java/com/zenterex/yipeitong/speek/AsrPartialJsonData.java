package com.zenterex.yipeitong.speek;

/**
 * The params of a Baidu asr.partial (or asr.finish) event, as Gson reads them.
 */
public class AsrPartialJsonData {
    private String result_type;
    private String best_result;

    public String getResult_type() {
        return result_type;
    }

    public String getBest_result() {
        return best_result;
    }
}
