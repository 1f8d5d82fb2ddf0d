package shared

/** The user-profile helper lives in package common; files that import shared.ItemFactory get it. */
typealias ItemFactory = common.ItemFactory
