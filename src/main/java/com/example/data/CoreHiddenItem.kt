package com.example.data

// 隐藏题库条目
data class CoreHiddenItem(
    val materialName: String,
    val hiddenAt: Long = System.currentTimeMillis()
)
