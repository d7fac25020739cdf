/*
 * Outcomes of checking where a web navigation may go.
 */
package cz.quavimex.mobile.web

sealed interface NavigationVerdict {
	data object Allow : NavigationVerdict
	data object OpenExternally : NavigationVerdict
	data object Pairing : NavigationVerdict
}
