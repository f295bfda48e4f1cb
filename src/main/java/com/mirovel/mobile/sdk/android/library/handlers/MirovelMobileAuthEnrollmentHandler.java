/*
 * Receives an enrollment's outcome: enrollmentSuccess or one of five failures, none carrying
 * details.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public interface MirovelMobileAuthEnrollmentHandler {

    void enrollmentSuccess();

    void enrollmentError();

    void enrollmentInvalidRequest();

    void enrollmentInvalidClientCredentials();

    void enrollmentDeviceAlreadyEnrolled();

    void enrollmentUserAlreadyEnrolled();
}
