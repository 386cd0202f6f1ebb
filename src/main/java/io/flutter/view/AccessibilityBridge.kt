package io.flutter.view

/** The accessibility bridge handed to the platform views; nothing here reads it. */
class AccessibilityBridge
