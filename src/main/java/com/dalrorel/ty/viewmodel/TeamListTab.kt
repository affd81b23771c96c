package com.dalrorel.ty.viewmodel

// 车队列表筛选 Tab
enum class TeamListTab {
    /**
     * Tabs filter the team list by the user's relation to each team.
     */
    MyCreated,   // 我创建的
    MyJoined     // 我加入的
}
