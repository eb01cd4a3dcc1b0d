/*
 * Groups a professional entity with public license, insurance, tax-status, schedule, warranty and
 * callout text, a KYC approval flag, and the professional's before-and-after projects and reviews.
 */
package com.example.ui

import com.example.data.local.BeforeAfterProjectEntity
import com.example.data.local.ProfessionalEntity
import com.example.data.local.ReviewEntity

data class PublicProfessionalProfileInfo(
    val pro: ProfessionalEntity,
    val publicLicense: String,
    val publicInsuranceSummary: String,
    val publicTaxStatusBadge: String,
    val isKycApproved: Boolean,
    val scheduleText: String,
    val warrantyText: String,
    val calloutPolicyText: String,
    val ownProjects: List<BeforeAfterProjectEntity>,
    val reviews: List<ReviewEntity>
)
