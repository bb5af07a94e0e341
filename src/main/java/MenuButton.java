/**
 * A menu button of the touch layout. TouchHandler holds the current one and a table of them, but
 * calls no member of it.
 */
final class MenuButton {
}
