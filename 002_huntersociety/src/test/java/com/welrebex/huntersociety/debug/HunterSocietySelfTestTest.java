package com.welrebex.huntersociety.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrebex.huntersociety.GameHarness;
import java.nio.file.Path;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HunterSocietySelfTestTest {
    @TempDir
    Path runDir;

    @Test
    void selfTestPassesOnAFreshWorld() {
        try (GameHarness game = GameHarness.start(runDir)) {
            HunterSocietySelfTest.Report report = HunterSocietySelfTest.run(game.server, HunterSocietySelfTest.DEFAULT_DAYS);
            String failed = report.checks().stream().filter(check -> !check.passed())
                    .map(check -> check.name() + " | " + check.detail()).collect(Collectors.joining("\n"));
            assertTrue(report.allPassed(), failed);
            assertEquals(report.checks().size(), report.passed());
            assertEquals(report.cycleBefore() + HunterSocietySelfTest.DEFAULT_DAYS, report.cycleAfter());
        }
    }
}
