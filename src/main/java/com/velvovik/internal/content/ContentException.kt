/*
 * A failure of a content or bid load caused by an unexpected exception.
 */
package com.velvovik.internal.content

import com.cleversolutions.ads.AdError

class ContentException(message: String, cause: Throwable) : AdError(0, "$message: $cause")
