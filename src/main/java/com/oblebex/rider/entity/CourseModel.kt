package com.oblebex.rider.entity

/** The course the rider follows. */
class CourseModel
