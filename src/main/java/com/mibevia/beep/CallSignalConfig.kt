package com.mibevia.beep

/** Options DialerModel attaches to the CallSignal channel; it sets none yet. */
class CallSignalConfig
