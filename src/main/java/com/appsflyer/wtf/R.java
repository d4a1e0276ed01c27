package com.appsflyer.wtf;

public final class R {
}
