package com.dormerex.flexassist.common.data.enums;

/**
 * Task kinds grouped by area. Inserting a constant mid-list shifts the ordinal of every constant
 * after it.
 */
public enum TaskTypes
{
    // Room database related
    GetSingleViewData,
    AddSystemData,
    GetSystemData,
    DeleteAllSystemData,
    GetEventsData,
    GetEventsCount,
    AddEvent,
    DeleteAllEvents,

    // Connection and configuration
    TestConnection,
    IssueCommunicator,
    FinishIssueCommunicator,

    // VertXAcs Connect
    Authenticate,

    // Controller configuration related
    ConfigDownload,
    FirmwareDownload,
    CheckFirmware,
    UploadDiagnostics,

    // VertX Web related
    Logout,
    Login,
    TwoFactorLogin
}
