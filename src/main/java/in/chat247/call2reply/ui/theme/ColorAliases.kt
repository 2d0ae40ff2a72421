package `in`.chat247.call2reply.ui.theme

// Lower-case names used by the screens (own file: their JVM getters would clash with Color.kt's)
val blue0066FF = Blue0066FF
val primaryBlue = Blue0066FF
val textDark = TextDark
val gray600 = Gray600
val green34C7 = Green34C7
val green500 = Green500
val orange500 = Orange500
val purpleAF52 = PurpleAF52
val red500 = Red500
val redFF3B30 = RedFF3B30
val teal700 = Teal700
