-- The number of rows of calls_log.
select count(distinct calls_2.id)
from calls_2 {unknown} {blockRegions}
where 1 = 1 {private} {blockRegionsWhere}
