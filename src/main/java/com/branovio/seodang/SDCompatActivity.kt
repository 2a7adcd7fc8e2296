/*
 * Subclass of ApplicationClass that adds no members or overrides.
 */
package com.branovio.seodang

class SDCompatActivity : ApplicationClass()
