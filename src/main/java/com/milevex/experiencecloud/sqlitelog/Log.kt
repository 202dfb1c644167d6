package com.milevex.experiencecloud.sqlitelog

/**
 * The operation log that Recorder keeps a reference to; operations are sent to the server.
 */
class Log
