package com.reyun.solar.engine.identifier.clickId.baidu;

/**
 * The file has no APK Signing Block, or a malformed one.
 */
public class SignatureNotFoundException extends Exception {
    public SignatureNotFoundException(String message) {
        super(message);
    }
}
