package com.example.exeedambientbridge;

public final class R {
    private R() {
    }
}
