package com.example.auth

/** Structured error returned by the Worker API. */
class WorkerApiException(
    val httpStatus: Int,
    val code: String,
    message: String
) : Exception(message)
