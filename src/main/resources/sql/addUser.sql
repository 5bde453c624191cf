insert into #{RESOURCE.table} (id, name, age) values (#{id}, '#{name}', #{age})
