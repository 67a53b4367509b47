/*
 * Returns the permissions that have no key in the mapping, keeping order and duplicates; for
 * example, [a, b] with only a mapped gives [b].
 */
package com.belsaro.helpers

import com.belsaro.api.models.TextPair

fun getUnmappedPermissions(permissionsMapping: Map<String, TextPair>, permissions: Array<String>): List<String> {
    return permissions.filter { !permissionsMapping.containsKey(it) }
}
