package com.elnebex.android.client.logging;

/**
 * The app's logger. Every method is HLLog's; nothing is added, since HLLog finds the caller at a
 * fixed stack depth.
 */
public class JottaLog extends HLLog {
}
