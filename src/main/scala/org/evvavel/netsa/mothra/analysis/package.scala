/**
  * Analytics for the Mothra project.
  */
package org.evvavel.netsa.mothra

/**
 * Empty; anything declared here is visible throughout the analysis package.
 */
package object analysis {

}
