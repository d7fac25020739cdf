/*
 * Outcomes of a back press: step back in the web history, or leave the app.
 */
package cz.quavimex.mobile.web

sealed interface BackVerdict {
	data object GoBack : BackVerdict
	data object LeaveApp : BackVerdict
}
