package com.zalrebex.zalrebex_app;

import android.telecom.ConnectionService;

/** The connection service behind the self-managed "yibo" calling account that TideApp registers. */
public final class CallConnectionService extends ConnectionService {
}
