package com.mibevia.beep

/** The VIP rules of the contact that owns a number, and that contact's latest calls. */
class VipContactResult {
    val vipRules = ArrayList<VipCallRule>()
    val logs = ArrayList<LogEntry>()
}
