package com.example.callblocker.data

/** The account moved past the base revision of a backup; [server] is what it holds now. */
class BackupConflict(val server: BackupInfo) : Exception()
