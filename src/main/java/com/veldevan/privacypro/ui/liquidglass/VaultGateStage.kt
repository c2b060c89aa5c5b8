package com.veldevan.privacypro.ui.liquidglass

/**
 * File-private, so these gate stages are used only in this file.
 */
private enum class VaultGateStage {
    QuickSetup,
    FirstRun,
    Unlock,
    CreatePassword,
    CreatePin,
    CreatePattern,
    AwaitMaster,
    Passed,
}
