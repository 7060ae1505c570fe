/*
 * Spring Data repository for Item, whose save calls write audit rows.
 */
package net.garvolor.example;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ItemRepository extends JpaRepository<Item, String> {
}
