/*
 * Sorts URLs by comparing their origin with the web origin and the local pages origin. This
 * decides whether a navigation stays in the app, opens externally or goes to pairing, and whether
 * a back press leaves the app.
 */
package cz.quavimex.mobile.web

import cz.quavimex.mobile.LocalPages

fun originOf(url: String): String? {
	val scheme = url.substringBefore("://", "")
	if (scheme != "http" && scheme != "https") return null
	val authority = url.removePrefix("$scheme://").substringBefore('/').substringBefore('?').substringBefore('#')
	if (authority.isEmpty()) return null
	return "$scheme://$authority"
}

fun isOwnUrl(url: String, webUrl: String): Boolean {
	val origin = originOf(url) ?: return false
	return origin == originOf(webUrl) || origin == LocalPages.ORIGIN
}

fun isSignInPage(url: String, webUrl: String): Boolean {
	if (!isOwnUrl(url, webUrl)) return false
	val path = pathOf(url)
	return path == "/prihlaseni" || path.startsWith("/prihlaseni/") || path == "/registrace"
}

fun pathOf(url: String): String {
	val origin = originOf(url) ?: return url
	return url.removePrefix(origin).substringBefore('?').substringBefore('#').ifEmpty { "/" }
}

/**
 * The sign-in check comes first because sign-in pages are also own URLs.
 */
fun verdictFor(url: String, webUrl: String): NavigationVerdict = when {
	isSignInPage(url, webUrl) -> NavigationVerdict.Pairing
	isOwnUrl(url, webUrl) -> NavigationVerdict.Allow
	else -> NavigationVerdict.OpenExternally
}

fun backVerdict(currentUrl: String, canGoBack: Boolean, previousUrl: String?): BackVerdict {
	if (!canGoBack) return BackVerdict.LeaveApp
	// Going back onto or away from the pairing page exits instead of revisiting it.
	if (previousUrl?.startsWith(LocalPages.PAIRING) == true) return BackVerdict.LeaveApp
	if (currentUrl.startsWith(LocalPages.PAIRING)) return BackVerdict.LeaveApp
	return BackVerdict.GoBack
}
