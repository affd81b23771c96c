package com.dalrorel.ty.data.model

// ==================== 公开主页贴子（无需登录） ====================

/** 仅显示公开贴子（public），不显示限定显示（restricted） */
fun List<Post>.filterPublicPosts(): List<Post> = filter { !it.hasRestrictedVisibility }
