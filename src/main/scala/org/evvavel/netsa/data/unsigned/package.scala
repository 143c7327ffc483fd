/*
 * Package object for unsigned, declared empty, with no members.
 */
package org.evvavel.netsa.data

package object unsigned {
}
