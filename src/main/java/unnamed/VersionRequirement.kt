package unnamed

import kotlin.metadata.KmVersion
import kotlin.metadata.KmVersionRequirementLevel
import kotlin.metadata.KmVersionRequirementVersionKind

typealias RequirementKind = KmVersionRequirementVersionKind

typealias RequirementLevel = KmVersionRequirementLevel

typealias RequirementVersion = KmVersion
