package com.dalrorel.ty.data.api

/**
 * Declares no members, so any implementation satisfies it as is.
 */
interface ApiService {

}
