/*
 * Holds the state behind the nearby screens: paged lists of users, teams and public posts around
 * the last known location, plus an unpaged map list and pinned teams, each published as a
 * read-only StateFlow over a private mutable one. Control enters through updateLocation or
 * updateLocationForHomeMap, which store the coordinates, report them to the server and start the
 * first loads; location-based loads are skipped until both coordinates are non-null. Each paged
 * list follows one cycle: refresh resets to page 1 and replaces the list, loadMore appends the
 * next page, and both dedupe by id and set hasMore from whether a full page came back. User, team
 * and post requests share one search radius, which grows while team searches come back empty. The
 * class also sends team join responses and creates teams and chat sessions, returning their
 * outcomes through callbacks.
 */
package com.dalrorel.ty.viewmodel

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalrorel.ty.DalrorelApplication
import com.dalrorel.ty.data.MessageSessionRefreshBus
import com.dalrorel.ty.data.UserSession
import com.dalrorel.ty.data.api.CreateChatSessionResponse
import com.dalrorel.ty.data.api.CreateTeamRequest
import com.dalrorel.ty.data.api.EmbeddedMapUser
import com.dalrorel.ty.data.api.NearbyTeam
import com.dalrorel.ty.data.api.NearbyUser
import com.dalrorel.ty.data.api.NearbyUsersDetailedResponse
import com.dalrorel.ty.data.model.Post
import com.dalrorel.ty.data.model.filterPublicPosts
import com.dalrorel.ty.utils.NotificationManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NearbyViewModel : ViewModel() {
    private val apiService = DalrorelApplication.apiService
    private val logTag = "NearbyVM"

    /**
     * Other users near the current coordinates; the current user's id is filtered out before
     * anything is stored here.
     */
    private val _nearbyUsers = MutableStateFlow<List<NearbyUser>>(emptyList())
    val nearbyUsers: StateFlow<List<NearbyUser>> = _nearbyUsers.asStateFlow()

    private val _nearbyTeams = MutableStateFlow<List<NearbyTeam>>(emptyList())
    val nearbyTeams: StateFlow<List<NearbyTeam>> = _nearbyTeams.asStateFlow()

    private val _pinnedTeams = MutableStateFlow<List<NearbyTeam>>(emptyList())
    val pinnedTeams: StateFlow<List<NearbyTeam>> = _pinnedTeams.asStateFlow()

    private val _nearbyPosts = MutableStateFlow<List<Post>>(emptyList())
    val nearbyPosts: StateFlow<List<Post>> = _nearbyPosts.asStateFlow()

    /**
     * Users for the map view; they are fetched with a fixed radius of 5 rather than searchRadius,
     * and the whole list is replaced on each load with no paging.
     */
    private val _mapUsers = MutableStateFlow<List<EmbeddedMapUser>>(emptyList())
    val mapUsers: StateFlow<List<EmbeddedMapUser>> = _mapUsers.asStateFlow()

    /**
     * Loading flags are set while a first-page refresh or a next-page request is in flight. The
     * loadMore methods check them to avoid overlapping page requests.
     */
    private val _isLoadingUsers = MutableStateFlow(false)
    val isLoadingUsers: StateFlow<Boolean> = _isLoadingUsers.asStateFlow()

    private val _isLoadingTeams = MutableStateFlow(false)
    val isLoadingTeams: StateFlow<Boolean> = _isLoadingTeams.asStateFlow()

    private val _isLoadingPosts = MutableStateFlow(false)
    val isLoadingPosts: StateFlow<Boolean> = _isLoadingPosts.asStateFlow()

    /**
     * Refreshing flags are raised only for pull-to-refresh calls (fromPull = true) and are lowered
     * on every exit path, including the early return for a missing location.
     */
    private val _isRefreshingUsers = MutableStateFlow(false)
    val isRefreshingUsers: StateFlow<Boolean> = _isRefreshingUsers.asStateFlow()

    private val _isRefreshingTeams = MutableStateFlow(false)
    val isRefreshingTeams: StateFlow<Boolean> = _isRefreshingTeams.asStateFlow()

    private val _isRefreshingPosts = MutableStateFlow(false)
    val isRefreshingPosts: StateFlow<Boolean> = _isRefreshingPosts.asStateFlow()

    private val _isLoadingMap = MutableStateFlow(false)
    val isLoadingMap: StateFlow<Boolean> = _isLoadingMap.asStateFlow()

    /**
     * These flip to true after the first refresh attempt finishes, whether it succeeded or failed.
     * They never return to false, which lets the UI tell "not tried yet" apart from "tried and
     * empty".
     */
    private val _hasLoadedUsersOnce = MutableStateFlow(false)
    val hasLoadedUsersOnce: StateFlow<Boolean> = _hasLoadedUsersOnce.asStateFlow()

    private val _hasLoadedTeamsOnce = MutableStateFlow(false)
    val hasLoadedTeamsOnce: StateFlow<Boolean> = _hasLoadedTeamsOnce.asStateFlow()

    private val _hasLoadedPostsOnce = MutableStateFlow(false)
    val hasLoadedPostsOnce: StateFlow<Boolean> = _hasLoadedPostsOnce.asStateFlow()

    /**
     * These start as true so the first loadMore is allowed. Each is reset to true on refresh and
     * set to false after a short page, a failed response or an exception.
     */
    private val _hasMoreUsers = MutableStateFlow(true)
    val hasMoreUsers: StateFlow<Boolean> = _hasMoreUsers.asStateFlow()

    private val _hasMoreTeams = MutableStateFlow(true)
    val hasMoreTeams: StateFlow<Boolean> = _hasMoreTeams.asStateFlow()

    private val _hasMorePosts = MutableStateFlow(true)
    val hasMorePosts: StateFlow<Boolean> = _hasMorePosts.asStateFlow()

    private val _isLocationEnabled = MutableStateFlow(true)
    val isLocationEnabled: StateFlow<Boolean> = _isLocationEnabled.asStateFlow()

    /**
     * Keeps the last non-null coordinate pair; a later update with a null coordinate clears
     * latitude/longitude but leaves this value unchanged.
     */
    private val _currentLocation = MutableStateFlow<Pair<Double, Double>?>(null)
    val currentLocation: StateFlow<Pair<Double, Double>?> = _currentLocation.asStateFlow()

    /**
     * Always held within 0..2 by updateNearbyMapFilters.
     */
    private val _selectedSex = MutableStateFlow(0)
    val selectedSex: StateFlow<Int> = _selectedSex.asStateFlow()

    private val _selectedModel = MutableStateFlow("")
    val selectedModel: StateFlow<String> = _selectedModel.asStateFlow()

    private val _isInvisible = MutableStateFlow(false)
    val isInvisible: StateFlow<Boolean> = _isInvisible.asStateFlow()

    /**
     * Holds either a fixed key such as "location_null_users" for a skipped refresh or an
     * exception's message, which may itself be null.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * These are the coordinates used by every request. They are overwritten on each update,
     * including with null, and a null value makes the location-based loads return early.
     */
    private var latitude: Double? = null
    private var longitude: Double? = null
    /**
     * Last page successfully loaded per list; loadMore asks for this plus one and only advances it
     * on success.
     */
    private var currentUserPage = 1
    private var currentTeamPage = 1
    private var currentPostPage = 1
    /**
     * A page that comes back with fewer than 20 items is treated as the last one.
     */
    private val pageSize = 20
    /**
     * Starts at 10 and grows in steps of 10 up to maxRadius, but only through
     * expandRadiusIfNeeded. Users and posts also use it, so once teams have widened it, those
     * lists are fetched with the wider radius too.
     */
    private var searchRadius = 10
    private val maxRadius = 200
    /**
     * These are set only on a successful refresh. loadInitial and the location updates use them to
     * retry sections that have not loaded yet, while sections that already loaded are left alone.
     */
    private var hasLoadedUsers = false
    private var hasLoadedTeams = false
    private var hasLoadedPosts = false
    private var hasLoadedMap = false

    fun updateLocation(lat: Double?, lng: Double?) {
        Log.d(logTag, "updateLocation lat=$lat lng=$lng")
        latitude = lat
        longitude = lng
        // When either coordinate is null, the stored values are still cleared above, but no report
        // or load runs.
        if (lat != null && lng != null) {
            _currentLocation.value = lat to lng
            reportLocation(lat, lng)
            // loadEmbeddedUsers sets the map loading flag before launching, so the second call
            // that loadInitial makes when the map has not loaded yet returns immediately instead
            // of sending a duplicate request.
            loadEmbeddedUsers()
            // If all three lists have loaded, later location changes refresh only the map, and the
            // lists keep results from the earlier position until they are refreshed.
            if (!hasLoadedUsers || !hasLoadedTeams || !hasLoadedPosts) {
                loadInitial()
            }
        }
    }

    /**
     * This variant loads only teams, and only if they have not loaded successfully yet. It leaves
     * the map, users and posts untouched.
     */
    fun updateLocationForHomeMap(lat: Double?, lng: Double?) {
        Log.d(logTag, "updateLocationForHomeMap lat=$lat lng=$lng")
        latitude = lat
        longitude = lng
        if (lat != null && lng != null) {
            _currentLocation.value = lat to lng
            reportLocation(lat, lng)
            if (!hasLoadedTeams) {
                refreshTeams()
            }
        }
    }

    fun setLocationEnabled(enabled: Boolean) {
        _isLocationEnabled.value = enabled
    }

    fun updateNearbyMapFilters(selectedSex: Int, selectedModel: String) {
        // Out-of-range values are clamped: 5 becomes 2 and -1 becomes 0. The model text is stored
        // with surrounding whitespace removed.
        _selectedSex.value = selectedSex.coerceIn(0, 2)
        _selectedModel.value = selectedModel.trim()
    }

    /**
     * The new flag is re-sent right away with the stored position, so the server sees the change
     * without waiting for the next location update. Nothing is sent when no position is known.
     */
    fun updateVisibility(isInvisible: Boolean) {
        _isInvisible.value = isInvisible
        val lat = latitude
        val lng = longitude
        if (lat != null && lng != null) {
            reportLocation(lat, lng)
        }
    }

    /**
     * This can be called repeatedly. Each section is requested only while its success flag is
     * still false, so a section that failed earlier is retried on the next call.
     */
    fun loadInitial() {
        Log.d(
            logTag,
            "loadInitial hasLoaded users=$hasLoadedUsers teams=$hasLoadedTeams posts=$hasLoadedPosts map=$hasLoadedMap lat=$latitude lng=$longitude"
        )
        if (!hasLoadedMap) {
            loadEmbeddedUsers()
        }
        if (!hasLoadedUsers) {
            refreshUsers()
        }
        if (!hasLoadedTeams) {
            refreshTeams()
        }
        if (!hasLoadedPosts) {
            refreshNearbyPosts()
        }
    }

    fun refreshUsers(fromPull: Boolean = false) {
        val lat = latitude
        val lng = longitude
        // The pull indicator is raised before the location check so that a pull with no location
        // shows and then clears it within the same call.
        if (fromPull) {
            _isRefreshingUsers.value = true
        }
        if (lat == null || lng == null) {
            Log.w(logTag, "refreshUsers skipped: location null")
            _errorMessage.value = "location_null_users"
            if (fromPull) {
                _isRefreshingUsers.value = false
            }
            return
        }
        // Paging is reset and the loading flag set before the coroutine starts, so a loadMoreUsers
        // call made in the meantime is blocked by its guard.
        currentUserPage = 1
        _hasMoreUsers.value = true
        _isLoadingUsers.value = true
        viewModelScope.launch {
            try {
                Log.d(logTag, "refreshUsers start page=1 radius=$searchRadius login=${UserSession.isLoggedIn()}")
                val response = apiService.getNearbyUsers(
                    latitude = lat,
                    longitude = lng,
                    page = 1,
                    limit = pageSize,
                    radius = searchRadius
                )
                if (response.isSuccess && response.data != null) {
                    val users = extractUsers(response.data)
                    // Without a logged-in user the id falls back to 0L, so only entries whose id
                    // is 0 are dropped.
                    val currentUserId = UserSession.getCurrentUserId() ?: 0L
                    val otherUsers = users.filter { it.id != currentUserId }
                    _nearbyUsers.value = dedupeUsers(otherUsers)
                    currentUserPage = 1
                    // Page fullness is judged on the raw result, before the current user is removed
                    _hasMoreUsers.value = users.size >= pageSize
                    hasLoadedUsers = true
                    Log.d(logTag, "refreshUsers success count=${users.size} hasMore=${_hasMoreUsers.value}")
                } else {
                    Log.e(logTag, "refreshUsers failed code=${response.code} msg=${response.message}")
                    // On a failed response the old list is cleared instead of kept, and
                    // hasLoadedUsers stays false so loadInitial will try again.
                    _nearbyUsers.value = emptyList()
                    _hasMoreUsers.value = false
                }
            } catch (e: Exception) {
                Log.e(logTag, "refreshUsers error: ${e.message}", e)
                _nearbyUsers.value = emptyList()
                _hasMoreUsers.value = false
                // Among the three refresh methods, only this one copies an exception's message
                // into errorMessage.
                _errorMessage.value = e.message
            } finally {
                _isLoadingUsers.value = false
                if (!_hasLoadedUsersOnce.value) {
                    _hasLoadedUsersOnce.value = true
                }
                if (fromPull) {
                    _isRefreshingUsers.value = false
                }
            }
        }
    }

    fun loadMoreUsers() {
        // There is nothing to do while a refresh or another page is loading, or once the last page
        // has been reached.
        if (_isLoadingUsers.value || !_hasMoreUsers.value) return
        val lat = latitude
        val lng = longitude
        if (lat == null || lng == null) {
            Log.w(logTag, "loadMoreUsers skipped: location null")
            return
        }
        viewModelScope.launch {
            // Unlike refreshUsers, the loading flag is set inside the coroutine here, just before
            // the request.
            _isLoadingUsers.value = true
            try {
                // For example, right after a refresh currentUserPage is 1, so this requests page 2
                // and stores 2 only if the response succeeds.
                val nextPage = currentUserPage + 1
                Log.d(logTag, "loadMoreUsers page=$nextPage radius=$searchRadius")
                val response = apiService.getNearbyUsers(
                    latitude = lat,
                    longitude = lng,
                    page = nextPage,
                    limit = pageSize,
                    radius = searchRadius
                )
                if (response.isSuccess && response.data != null) {
                    val users = extractUsers(response.data)
                    val currentUserId = UserSession.getCurrentUserId() ?: 0L
                    val otherUsers = users.filter { it.id != currentUserId }
                    // New users are appended and then deduped by id. associateBy keeps the first
                    // position of an id but the last value for it, so [A(old), B] + [A(new)]
                    // becomes [A(new), B].
                    _nearbyUsers.value = dedupeUsers(_nearbyUsers.value + otherUsers)
                    currentUserPage = nextPage
                    _hasMoreUsers.value = users.size >= pageSize
                    Log.d(logTag, "loadMoreUsers success count=${users.size} hasMore=${_hasMoreUsers.value}")
                } else {
                    Log.e(logTag, "loadMoreUsers failed code=${response.code} msg=${response.message}")
                    // A failed page stops further paging until the next refresh, which sets
                    // hasMore back to true.
                    _hasMoreUsers.value = false
                }
            } catch (e: Exception) {
                Log.e(logTag, "loadMoreUsers error: ${e.message}", e)
                _hasMoreUsers.value = false
            } finally {
                _isLoadingUsers.value = false
            }
        }
    }

    fun refreshTeams(fromPull: Boolean = false) {
        val lat = latitude
        val lng = longitude
        if (fromPull) {
            _isRefreshingTeams.value = true
        }
        if (lat == null || lng == null) {
            Log.w(logTag, "refreshTeams skipped: location null")
            _errorMessage.value = "location_null_teams"
            if (fromPull) {
                _isRefreshingTeams.value = false
            }
            return
        }
        currentTeamPage = 1
        _hasMoreTeams.value = true
        _isLoadingTeams.value = true
        viewModelScope.launch {
            try {
                // Pinned teams load in their own coroutine and are not awaited, so they arrive
                // independently of the nearby list, and a failure there does not affect this
                // refresh.
                loadPinnedTeams()
                Log.d(logTag, "refreshTeams start page=1 radius=$searchRadius login=${UserSession.isLoggedIn()}")
                // Logged-in users get the authenticated endpoint; everyone else gets the public
                // one, with the same parameters.
                val response = if (UserSession.isLoggedIn()) {
                    apiService.getNearbyTeams(
                        latitude = lat,
                        longitude = lng,
                        radius = searchRadius,
                        page = 1,
                        limit = pageSize
                    )
                } else {
                    apiService.getPublicNearbyTeams(
                        latitude = lat,
                        longitude = lng,
                        radius = searchRadius,
                        page = 1,
                        limit = pageSize
                    )
                }
                if (response.isSuccess && response.data != null) {
                    val teams = response.data
                    _nearbyTeams.value = dedupeTeams(teams)
                    currentTeamPage = 1
                    _hasMoreTeams.value = teams.size >= pageSize
                    // This is also set when the result is empty, so loadInitial will not repeat
                    // the search; only the radius expansion below does.
                    hasLoadedTeams = true
                    Log.d(logTag, "refreshTeams success count=${teams.size} hasMore=${_hasMoreTeams.value}")
                    if (teams.isEmpty()) {
                        // An empty first page widens the radius by 10 and runs a new refresh. This
                        // repeats until some team is found or the radius reaches 200; starting
                        // from 10, that takes at most 19 extra requests.
                        expandRadiusIfNeeded()
                    }
                } else {
                    Log.e(logTag, "refreshTeams failed code=${response.code} msg=${response.message}")
                    _nearbyTeams.value = emptyList()
                    _hasMoreTeams.value = false
                }
            } catch (e: Exception) {
                Log.e(logTag, "refreshTeams error: ${e.message}", e)
                _nearbyTeams.value = emptyList()
                _hasMoreTeams.value = false
            } finally {
                _isLoadingTeams.value = false
                if (!_hasLoadedTeamsOnce.value) {
                    _hasLoadedTeamsOnce.value = true
                }
                if (fromPull) {
                    _isRefreshingTeams.value = false
                }
            }
        }
    }

    fun loadMoreTeams() {
        if (_isLoadingTeams.value || !_hasMoreTeams.value) return
        val lat = latitude
        val lng = longitude
        if (lat == null || lng == null) {
            Log.w(logTag, "loadMoreTeams skipped: location null")
            return
        }
        viewModelScope.launch {
            _isLoadingTeams.value = true
            try {
                val nextPage = currentTeamPage + 1
                Log.d(logTag, "loadMoreTeams page=$nextPage radius=$searchRadius login=${UserSession.isLoggedIn()}")
                // The endpoint is chosen again on each page from the current login state, so
                // logging in or out between pages switches endpoints.
                val response = if (UserSession.isLoggedIn()) {
                    apiService.getNearbyTeams(
                        latitude = lat,
                        longitude = lng,
                        radius = searchRadius,
                        page = nextPage,
                        limit = pageSize
                    )
                } else {
                    apiService.getPublicNearbyTeams(
                        latitude = lat,
                        longitude = lng,
                        radius = searchRadius,
                        page = nextPage,
                        limit = pageSize
                    )
                }
                if (response.isSuccess && response.data != null) {
                    val teams = response.data
                    // This uses the same append and id-based dedupe as loadMoreUsers, so a team
                    // repeated on a later page replaces the earlier copy in its original position.
                    _nearbyTeams.value = dedupeTeams(_nearbyTeams.value + teams)
                    currentTeamPage = nextPage
                    _hasMoreTeams.value = teams.size >= pageSize
                    Log.d(logTag, "loadMoreTeams success count=${teams.size} hasMore=${_hasMoreTeams.value}")
                } else {
                    Log.e(logTag, "loadMoreTeams failed code=${response.code} msg=${response.message}")
                    _hasMoreTeams.value = false
                }
            } catch (e: Exception) {
                Log.e(logTag, "loadMoreTeams error: ${e.message}", e)
                _hasMoreTeams.value = false
            } finally {
                _isLoadingTeams.value = false
            }
        }
    }

    fun refreshNearbyPosts(fromPull: Boolean = false) {
        val lat = latitude
        val lng = longitude
        if (fromPull) {
            _isRefreshingPosts.value = true
        }
        if (lat == null || lng == null) {
            Log.w(logTag, "refreshPosts skipped: location null")
            _errorMessage.value = "location_null_posts"
            if (fromPull) {
                _isRefreshingPosts.value = false
            }
            return
        }
        currentPostPage = 1
        _hasMorePosts.value = true
        _isLoadingPosts.value = true
        viewModelScope.launch {
            try {
                Log.d(logTag, "refreshPosts start page=1 radius=$searchRadius login=${UserSession.isLoggedIn()}")
                val response = if (UserSession.isLoggedIn()) {
                    apiService.getNearbyPosts(
                        latitude = lat,
                        longitude = lng,
                        radius = searchRadius,
                        page = 1,
                        limit = pageSize
                    )
                } else {
                    apiService.getPublicNearbyPosts(
                        latitude = lat,
                        longitude = lng,
                        radius = searchRadius,
                        page = 1,
                        limit = pageSize
                    )
                }
                if (response.isSuccess && response.data != null) {
                    // Non-public posts are removed before anything is counted, so hasMore uses the
                    // filtered size: for example, 20 posts returned with 3 removed leaves 17,
                    // which is below pageSize and stops paging.
                    val posts = response.data.posts.filterPublicPosts()
                    _nearbyPosts.value = dedupePosts(posts)
                    currentPostPage = 1
                    _hasMorePosts.value = posts.size >= pageSize
                    hasLoadedPosts = true
                    Log.d(logTag, "refreshPosts success count=${posts.size} hasMore=${_hasMorePosts.value}")
                } else {
                    Log.e(logTag, "refreshPosts failed code=${response.code} msg=${response.message}")
                    _nearbyPosts.value = emptyList()
                    _hasMorePosts.value = false
                }
            } catch (e: Exception) {
                Log.e(logTag, "refreshPosts error: ${e.message}", e)
                _nearbyPosts.value = emptyList()
                _hasMorePosts.value = false
            } finally {
                _isLoadingPosts.value = false
                if (!_hasLoadedPostsOnce.value) {
                    _hasLoadedPostsOnce.value = true
                }
                if (fromPull) {
                    _isRefreshingPosts.value = false
                }
            }
        }
    }

    fun loadMoreNearbyPosts() {
        if (_isLoadingPosts.value || !_hasMorePosts.value) return
        val lat = latitude
        val lng = longitude
        if (lat == null || lng == null) {
            Log.w(logTag, "loadMorePosts skipped: location null")
            return
        }
        viewModelScope.launch {
            _isLoadingPosts.value = true
            try {
                val nextPage = currentPostPage + 1
                Log.d(logTag, "loadMorePosts page=$nextPage radius=$searchRadius login=${UserSession.isLoggedIn()}")
                val response = if (UserSession.isLoggedIn()) {
                    apiService.getNearbyPosts(
                        latitude = lat,
                        longitude = lng,
                        radius = searchRadius,
                        page = nextPage,
                        limit = pageSize
                    )
                } else {
                    apiService.getPublicNearbyPosts(
                        latitude = lat,
                        longitude = lng,
                        radius = searchRadius,
                        page = nextPage,
                        limit = pageSize
                    )
                }
                if (response.isSuccess && response.data != null) {
                    val posts = response.data.posts.filterPublicPosts()
                    // The filtered next page is appended and deduped by id in the same way as
                    // users and teams.
                    _nearbyPosts.value = dedupePosts(_nearbyPosts.value + posts)
                    currentPostPage = nextPage
                    _hasMorePosts.value = posts.size >= pageSize
                    Log.d(logTag, "loadMorePosts success count=${posts.size} hasMore=${_hasMorePosts.value}")
                } else {
                    Log.e(logTag, "loadMorePosts failed code=${response.code} msg=${response.message}")
                    _hasMorePosts.value = false
                }
            } catch (e: Exception) {
                Log.e(logTag, "loadMorePosts error: ${e.message}", e)
                _hasMorePosts.value = false
            } finally {
                _isLoadingPosts.value = false
            }
        }
    }

    fun loadEmbeddedUsers() {
        // A request that is already running suppresses new calls instead of being restarted. The
        // flag is set synchronously below so that back-to-back calls collapse into one request.
        if (_isLoadingMap.value) return
        val lat = latitude
        val lng = longitude
        if (lat == null || lng == null) {
            Log.w(logTag, "loadEmbeddedUsers skipped: location null")
            return
        }
        _isLoadingMap.value = true
        viewModelScope.launch {
            try {
                Log.d(logTag, "loadEmbeddedUsers start radius=5")
                // The radius is fixed at 5 here and does not follow searchRadius.
                val response = apiService.getEmbeddedUsers(lat, lng, 5)
                if (response.isSuccess && response.data != null) {
                    _mapUsers.value = response.data.users
                    // hasLoadedMap is set only on success, so a failed or thrown load leaves the
                    // map empty and lets loadInitial try again.
                    hasLoadedMap = true
                    Log.d(logTag, "loadEmbeddedUsers success count=${response.data.users.size}")
                } else {
                    Log.e(logTag, "loadEmbeddedUsers failed code=${response.code} msg=${response.message}")
                    _mapUsers.value = emptyList()
                }
            } catch (e: Exception) {
                Log.e(logTag, "loadEmbeddedUsers error: ${e.message}", e)
                _mapUsers.value = emptyList()
            } finally {
                _isLoadingMap.value = false
            }
        }
    }

    /**
     * On success only the matching local team's userResponse is set to the action, with no reload.
     * An accepted join also signals the message sessions to refresh.
     */
    fun respondToTeam(
        teamId: Int,
        action: String = "accept",
        onResult: ((NearbyTeamJoinResult) -> Unit)? = null
    ) {
        // A null onResult makes every outcome silent apart from the notifications shown below.
        viewModelScope.launch {
            try {
                Log.d(logTag, "respondToTeam teamId=$teamId action=$action")
                val response = apiService.respondToTeam(teamId, action)
                // This checks response.success, not isSuccess as the other calls do; a successful
                // response updates only the local copy of the team and triggers no reload.
                if (response.success) {
                    _nearbyTeams.value = _nearbyTeams.value.map { team ->
                        if (team.id == teamId) team.copy(userResponse = action) else team
                    }
                    // Only the "accept" action signals the message-session refresh; other actions
                    // only update the team's userResponse.
                    if (action == "accept") {
                        MessageSessionRefreshBus.emit()
                    }
                    onResult?.invoke(NearbyTeamJoinResult(true, false))
                } else {
                    Log.e(logTag, "respondToTeam failed msg=${response.message}")
                    // needsApproval must be exactly true to take the pending path; null or false
                    // falls through to the error branch. The result's first flag marks success and
                    // its second marks a pending approval.
                    if (response.needsApproval == true) {
                        NotificationManager.showWarning(
                            "已提交申请",
                            response.message ?: "请等待群主审核"
                        )
                        onResult?.invoke(NearbyTeamJoinResult(false, true))
                    } else {
                        NotificationManager.showError(
                            "加入失败",
                            response.message ?: "加入失败"
                        )
                        onResult?.invoke(NearbyTeamJoinResult(false, false))
                    }
                }
            } catch (e: Exception) {
                // A thrown exception reports the same result as a plain failure, (false, false),
                // after showing a network-error notification.
                Log.e(logTag, "respondToTeam error: ${e.message}", e)
                NotificationManager.showError("加入失败", "网络错误，请重试")
                onResult?.invoke(NearbyTeamJoinResult(false, false))
            }
        }
    }

    fun createTeam(
        title: String,
        description: String,
        notifyRadius: Int = 10,
        expiresIn: Int = 24,
        pushNotify: Boolean = false,
        onResult: (Boolean) -> Unit
    ) {
        val lat = latitude
        val lng = longitude
        // Without a location the callback is invoked synchronously with false and no request is
        // made.
        if (lat == null || lng == null) {
            Log.w(logTag, "createTeam skipped: location null")
            onResult(false)
            return
        }
        viewModelScope.launch {
            try {
                Log.d(logTag, "createTeam title=$title radius=$notifyRadius expires=$expiresIn")
                // The team is created at the stored coordinates. notifyRadius, expiresIn and
                // pushNotify are passed through unchanged.
                val request = CreateTeamRequest(
                    title = title,
                    description = description,
                    latitude = lat,
                    longitude = lng,
                    notifyRadius = notifyRadius,
                    expiresIn = expiresIn,
                    pushNotify = pushNotify
                )
                val response = apiService.createNearbyTeam(request)
                if (response.isSuccess) {
                    // refreshTeams only launches its work, so onResult(true) runs before the
                    // refreshed list arrives; the refresh resets paging to page 1 and uses the
                    // current searchRadius.
                    refreshTeams()
                    onResult(true)
                } else {
                    Log.e(logTag, "createTeam failed code=${response.code} msg=${response.message}")
                    onResult(false)
                }
            } catch (e: Exception) {
                Log.e(logTag, "createTeam error: ${e.message}", e)
                onResult(false)
            }
        }
    }

    fun createChatSession(receiverId: Long, onResult: (CreateChatSessionResponse?) -> Unit) {
        viewModelScope.launch {
            try {
                Log.d(logTag, "createChatSession receiverId=$receiverId")
                val response = apiService.createChatSession(receiverId = receiverId)
                // On success the callback receives response.data, which can be null, so a null
                // argument does not by itself mean the request failed.
                if (response.isSuccess) {
                    onResult(response.data)
                } else {
                    Log.e(logTag, "createChatSession failed code=${response.code} msg=${response.message}")
                    onResult(null)
                }
            } catch (e: Exception) {
                Log.e(logTag, "createChatSession error: ${e.message}", e)
                onResult(null)
            }
        }
    }

    /**
     * Runs only as part of refreshTeams. On a failed response or exception the previous pinned
     * list is kept rather than cleared.
     */
    private fun loadPinnedTeams() {
        viewModelScope.launch {
            try {
                Log.d(logTag, "loadPinnedTeams start")
                val response = apiService.getPinnedTeams()
                if (response.isSuccess && response.data != null) {
                    _pinnedTeams.value = response.data
                    Log.d(logTag, "loadPinnedTeams success count=${response.data.size}")
                } else {
                    Log.e(logTag, "loadPinnedTeams failed code=${response.code} msg=${response.message}")
                }
            } catch (e: Exception) {
                Log.e(logTag, "loadPinnedTeams error")
            }
        }
    }

    /**
     * Fire-and-forget: failures are logged and never reach the UI. The invisible flag is read when
     * the request is built and sent as 1 or 0.
     */
    private fun reportLocation(lat: Double, lng: Double) {
        viewModelScope.launch {
            try {
                Log.d(logTag, "reportLocation lat=$lat lng=$lng")
                val response = apiService.reportLocation(lat, lng, if (_isInvisible.value) 1 else 0)
                // A report counts as failed if either the outer response or the inner success flag
                // is not true. The logged message comes from the inner message first, then the
                // outer one, then "unknown".
                if (!response.isSuccess || response.data?.success != true) {
                    val msg = response.data?.message ?: response.message ?: "unknown"
                    Log.w(logTag, "reportLocation failed msg=$msg")
                }
            } catch (e: Exception) {
                Log.e(logTag, "reportLocation error")
            }
        }
    }

    private fun expandRadiusIfNeeded() {
        // Once the radius is at 200, nothing changes and no further refresh is started, which ends
        // the expansion chain.
        if (searchRadius >= maxRadius) return
        searchRadius += 10
        Log.d(logTag, "expandRadiusIfNeeded -> $searchRadius")
        // The follow-up refresh uses the default fromPull = false, so it never touches the
        // pull-to-refresh indicator.
        refreshTeams()
    }

    private fun extractUsers(response: NearbyUsersDetailedResponse): List<NearbyUser> {
        // The users list sits one level further down, in the response's own data, and a missing
        // level yields an empty list.
        return response.data?.users ?: emptyList()
    }

    private fun dedupeUsers(users: List<NearbyUser>): List<NearbyUser> {
        // Input order is kept by first occurrence of each id, while later duplicates overwrite
        // earlier values; the two dedupe methods below behave the same way.
        return users.associateBy { it.id }.values.toList()
    }

    private fun dedupeTeams(teams: List<NearbyTeam>): List<NearbyTeam> {
        return teams.associateBy { it.id }.values.toList()
    }

    private fun dedupePosts(posts: List<Post>): List<Post> {
        return posts.associateBy { it.id }.values.toList()
    }
}
