// Stand-in for the GuideView (showcaseviewlib) library's config enums, written from this app's calls; not the library's code.
package smartdevelop.ir.eram.showcaseviewlib.config

/** Where the text box goes: auto puts it below a target in the upper half, above otherwise. */
enum class Gravity { auto }

/** What tap dismisses the guide: selfView is a tap on the guide's text box. */
enum class DismissType { selfView }

/** The mark drawn where the indicator line meets the target. */
enum class PointerType { circle }
