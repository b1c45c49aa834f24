package com.example.data

import androidx.room.Entity

// 隐藏题库条目
@Entity(tableName = "core_hidden_items", primaryKeys = ["materialName"])
data class CoreHiddenItem(
    val materialName: String,
    val hiddenAt: Long = System.currentTimeMillis()
)
