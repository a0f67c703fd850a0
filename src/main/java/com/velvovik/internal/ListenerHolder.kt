/*
 * Holds a listener through a weak reference, so the holder does not keep it alive.
 */
package com.velvovik.internal

import java.lang.ref.WeakReference

class ListenerHolder(var reference: WeakReference<*>?)
