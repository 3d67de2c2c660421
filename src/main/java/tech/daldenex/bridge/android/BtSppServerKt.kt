package tech.daldenex.bridge.android
