// Stand-in for Fabric (not served): a kit that Fabric.with takes.
package io.fabric.sdk.android;

/**
 * Empty here, while Fabric's own Kit is generic and declares abstract methods.
 */
public abstract class Kit {
}
