/*
 * Plain Exception subclass that carries only a message string.
 */
package com.example.meddeck

class MeddeckPaywallException(message: String) : Exception(message)
