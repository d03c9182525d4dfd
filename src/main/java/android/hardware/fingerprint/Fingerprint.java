/*
 * Declares an empty Fingerprint class in the platform fingerprint package.
 */
package android.hardware.fingerprint;

public class Fingerprint
{
}
