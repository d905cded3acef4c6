/*
 * Bean with the result of one API call (API number, success flag, time cost), passed with an API
 * id to OpenApiDataService.writeApiStatData. status stays false and timeCost stays 0 until they
 * are set.
 */
package kd.bos.openapi.common.model;

/**
 * 一次接口调用的统计数据
 */
public class OpenApiStatModel {

    private String apiNumber;

    private boolean status;

    private long timeCost;

    public String getApiNumber() {
        return apiNumber;
    }

    public void setApiNumber(String apiNumber) {
        this.apiNumber = apiNumber;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public long getTimeCost() {
        return timeCost;
    }

    public void setTimeCost(long timeCost) {
        this.timeCost = timeCost;
    }
}
