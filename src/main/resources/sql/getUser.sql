select * from #{RESOURCE.table} where age >= #{minAge} order by id
