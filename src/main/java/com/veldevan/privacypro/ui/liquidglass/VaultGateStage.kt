package com.veldevan.privacypro.ui.liquidglass

/**
 * The vault gate's steps, from setting up a lock to passing it; shared by the gate's actions.
 */
internal enum class VaultGateStage {
    QuickSetup,
    FirstRun,
    Unlock,
    CreatePassword,
    CreatePin,
    CreatePattern,
    AwaitMaster,
    Passed,
}
