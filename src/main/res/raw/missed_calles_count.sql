-- The number of rows of missed_calles.
select count(distinct calls_2.id)
from calls_2 {unknown} {blockRegions}
where calls_2.type = 3 and calls_2.date > {test_date} {private} {blockRegionsWhere}
