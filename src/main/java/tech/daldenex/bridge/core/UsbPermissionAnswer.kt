package tech.daldenex.bridge.core

/**
 * Matching an answered USB permission request to the request still outstanding.
 */
object UsbPermissionAnswer {

    /**
     * Whether a permission broadcast answers our outstanding request.
     *
     * @param requestedName name of the device the outstanding request was made for.
     * @param answeredName  name the broadcast delivered in `EXTRA_DEVICE`, or null if it carried
     *                      none; a broadcast without a name is accepted.
     */
    fun isFor(requestedName: String, answeredName: String?): Boolean {
        // A broadcast that names no device is taken as answering our request. Otherwise the names
        // must be exactly equal.
        if (answeredName == null) return true
        return answeredName == requestedName
    }

    /**
     * Whether the grant we can see is one we were actually asked for.
     *
     * @param requestedName name of the device the request was made for.
     * @param boardName     name of the device carried by the answer, or null when the answer named
     *                      no device.
     * @param boardHasPermission whether the board in hand has permission.
     */
    fun outcome(
        requestedName: String,
        boardName: String?,
        boardHasPermission: Boolean,
    ): UsbPermissionOutcome =
        when {
            // The answer is about a device other than the one requested.
            boardName != requestedName
            ->  UsbPermissionOutcome.STALE
            // This is reached only when the names match. A null boardName never equals
            // requestedName, so it lands in STALE above, even though isFor accepts a null name.
            boardHasPermission
            ->  UsbPermissionOutcome.OPEN
            else
            ->  UsbPermissionOutcome.REFUSED
        }
}
