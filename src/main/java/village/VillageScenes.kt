package village

/** The scenes of an arena; nothing in the village asks it for one. */
class VillageScenes(arena: VillageArena)
