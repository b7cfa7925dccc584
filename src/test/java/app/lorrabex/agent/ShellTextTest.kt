package app.lorrabex.agent

import app.lorrabex.agent.ShellText.inputText
import app.lorrabex.agent.ShellText.isPackageName
import app.lorrabex.agent.ShellText.isSettingsKey
import app.lorrabex.agent.ShellText.isSettingsNamespace
import app.lorrabex.agent.ShellText.isSettingsValue
import app.lorrabex.agent.ShellText.protectedSettingReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ShellTextTest {
    @Test fun quotesAndPackageNames() {
        assertEquals("'it'\\''s'", ShellText.quote("it's"))
        assertTrue(isPackageName("a.b"))
        assertFalse(isPackageName("com"))
        assertFalse(isPackageName("1a.b"))
    }

    @Test fun settingsLimits() {
        assertTrue(isSettingsNamespace("secure"))
        assertFalse(isSettingsNamespace("vendor"))
        assertTrue(isSettingsKey("a".repeat(128)))
        assertFalse(isSettingsKey("a".repeat(129)))
        assertFalse(isSettingsKey("a b"))
        assertTrue(isSettingsValue("x".repeat(1000)))
        assertFalse(isSettingsValue("x".repeat(1001)))
        assertFalse(isSettingsValue("a\nb"))
        assertNotNull(protectedSettingReason("global", "adb_enabled", "0"))
        assertNotNull(protectedSettingReason("global", "development_settings_enabled", "0"))
        assertNull(protectedSettingReason("global", "adb_enabled", "1"))
    }

    @Test fun parsesShellOutput() {
        assertEquals(mapOf("a" to "1", "empty" to ""), ShellText.parseSettingsList("a=1\nempty=\nno value\n"))
        assertEquals("com.x/.Main", ShellText.parseTopActivity(
            "  topResumedActivity=ActivityRecord{5c1 u0 com.x/.Main t12}\n  mResumedActivity: ActivityRecord{7 u0 b.c/.D t1}"))
        assertEquals("a%sb", inputText("a b"))
        assertNull(inputText("a\tb"))
        assertNull(inputText("привет"))
    }
}
