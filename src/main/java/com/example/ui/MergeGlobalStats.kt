/*
 * Adds two GlobalStats field by field into one total; 3 core and 2 ws materials give
 * totalMaterials 5.
 */
package com.example.ui

import com.example.data.GlobalStats

internal fun mergeGlobalStats(coreStats: GlobalStats, wsStats: GlobalStats) = GlobalStats(
    totalMaterials = coreStats.totalMaterials + wsStats.totalMaterials,
    totalQuestions = coreStats.totalQuestions + wsStats.totalQuestions,
    totalUnseen = coreStats.totalUnseen + wsStats.totalUnseen,
    totalMissed = coreStats.totalMissed + wsStats.totalMissed,
    totalGotIt = coreStats.totalGotIt + wsStats.totalGotIt
)
