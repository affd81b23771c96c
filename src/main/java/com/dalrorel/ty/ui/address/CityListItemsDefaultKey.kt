/*
 * Default per-item function that returns null for every item, by delegating to a lambda.
 */
package com.dalrorel.ty.ui.address

import com.dalrorel.ty.data.region.Region4Level

internal object CityListItemsDefaultKey : (Region4Level) -> Any? by { null }
