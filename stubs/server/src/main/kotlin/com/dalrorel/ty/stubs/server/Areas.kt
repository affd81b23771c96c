// Stand-in for the app's backend: the list of the areas whose routes the server serves. An area is one file with
// an extension `fun Router.xxxRoutes()` that registers its endpoints; add it here.
package com.dalrorel.ty.stubs.server

val areaRoutes: List<Router.() -> Unit> = listOf(
    Router::startRoutes,
    Router::uploadRoutes,
    Router::homeRoutes,
    Router::publishRoutes,
    Router::messageRoutes,
    Router::profileRoutes,
    Router::carRoutes,
    Router::detailRoutes,
    Router::tripRoutes,
    Router::groupBuyRoutes,
    Router::activeRoutes,
    Router::adminRoutes,
    Router::wrapRoutes,
    Router::shopRoutes,
)
