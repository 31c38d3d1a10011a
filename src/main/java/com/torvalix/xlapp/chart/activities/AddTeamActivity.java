package com.torvalix.xlapp.chart.activities;

/**
 * 添加车队
 */
public final class AddTeamActivity {
}
