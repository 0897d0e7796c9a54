/*
 * Two download types, configuration and firmware, each carrying a short Chinese label returned by
 * getDesc.
 */
package com.jalrivia.os.driver.core.enums;

public enum BreakPointDownloadType {

    /**
     * 配置文件下载
     */
    CONFIG("配置"),

    /**
     * 固件文件下载
     */
    FIRMWARE("固件");

    private final String desc;

    BreakPointDownloadType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
