/*
 * Builds a sentence naming the requested permissions. Each permission is looked up in the mapping
 * and grouped by its first value, "view" or "update". The second values in each group are then
 * joined into English prose.
 */
package com.belsaro.helpers

import android.util.Log
import com.belsaro.api.models.TextPair

/**
 * getValue throws NoSuchElementException for a permission missing from the mapping, and mapNotNull
 * drops null descriptions.
 */
private fun getDescriptionsForType(permissions: Array<String>, permissionsMapping: Map<String, TextPair>, forType: String): List<String> {
    return permissions.filter {
        Log.d("OPA", "permCombo:$it, ${permissionsMapping.getValue(it).first}, ${forType}")
        permissionsMapping.getValue(it).first == forType
    }.mapNotNull {
        permissionsMapping.getValue(it).second
    }
}

/**
 * For [A, B, C] this gives "A, B and C"; an empty list gives "".
 */
private fun formatPermissionList(permissions: List<String>): String {
    return when {
        permissions.size == 1 -> { permissions[0] }
        permissions.size == 2 -> { "${permissions[0]} and ${permissions[1]}" }
        permissions.size > 2 -> {
            val last = permissions.last()
            val rest = permissions.slice(0 until permissions.size - 1)
            "${rest.joinToString(", ")} and $last"
        }
        else -> { "" }
    }
}

fun buildPermissionMessage(permissions: Array<String>, permissionsMapping: Map<String, TextPair>): String {
    val viewPerms: List<String> = getDescriptionsForType(permissions, permissionsMapping, "view")
    Log.d("OPA", "viewPerms" + viewPerms)

    val updatePerms: List<String> = getDescriptionsForType(permissions, permissionsMapping, "update")
    Log.d("OPA", "updatePerms" + updatePerms)

    val viewGroup = if (viewPerms.isNotEmpty()) { "View ${formatPermissionList(viewPerms)} information. " } else { "" }
    val updateGroup = if (updatePerms.isNotEmpty()) "Update ${formatPermissionList(updatePerms)} information. " else ""

    // Each group ends in a trailing space, as in "View contacts information. ", and when neither
    // group has entries the result is empty.
    return viewGroup + updateGroup
}
