/*
 * Checks that CONFIG and FIRMWARE return their expected labels from getDesc.
 */
package com.jalrivia.os.driver.core.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BreakPointDownloadTypeTest {

    @Test
    void eachKindGivesItsLabel() {
        assertEquals("配置", BreakPointDownloadType.CONFIG.getDesc());
        assertEquals("固件", BreakPointDownloadType.FIRMWARE.getDesc());
    }
}
